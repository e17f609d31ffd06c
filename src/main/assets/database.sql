-- Reference data shipped as src/main/assets/database.sqlite (copied to the app's database on first
-- start and opened by DatabaseHelper). Rebuild the .sqlite after editing this file:
--   rm -f database.sqlite && python3 -c "import sqlite3; c = sqlite3.connect('database.sqlite'); c.executescript(open('database.sql').read()); c.commit(); c.close()"
-- user_version stays 0, so DatabaseHelper.onCreate runs on first open and creates the Account,
-- Wall and Classifields tables itself.

-- Australia's states and territories (State). state_id is the text suburbs.state_id refers to.
CREATE TABLE states (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    state_id VARCHAR,
    state_name VARCHAR,
    state_short_name VARCHAR
);

INSERT INTO states (state_id, state_name, state_short_name) VALUES
    ('1', 'New South Wales', 'NSW'),
    ('2', 'Victoria', 'VIC'),
    ('3', 'Queensland', 'QLD'),
    ('4', 'South Australia', 'SA'),
    ('5', 'Western Australia', 'WA'),
    ('6', 'Tasmania', 'TAS'),
    ('7', 'Northern Territory', 'NT'),
    ('8', 'Australian Capital Territory', 'ACT');

-- Suburbs (Suburb) with their post codes and approximate coordinates. _id repeats id because
-- the suburb autocompletes are CursorAdapters, which require an _id column.
CREATE TABLE suburbs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    suburb_id VARCHAR,
    suburb_post_code VARCHAR,
    suburb_name VARCHAR,
    state_id VARCHAR,
    lat VARCHAR,
    lng VARCHAR,
    _id INTEGER
);

INSERT INTO suburbs (id, _id, suburb_id, suburb_post_code, suburb_name, state_id, lat, lng) VALUES
    (1, 1, '1', '2000', 'Sydney', '1', '-33.8688', '151.2093'),
    (2, 2, '2', '2026', 'Bondi Beach', '1', '-33.8915', '151.2767'),
    (3, 3, '3', '2095', 'Manly', '1', '-33.7969', '151.2840'),
    (4, 4, '4', '2300', 'Newcastle', '1', '-32.9283', '151.7817'),
    (5, 5, '5', '2500', 'Wollongong', '1', '-34.4278', '150.8931'),
    (6, 6, '6', '3000', 'Melbourne', '2', '-37.8136', '144.9631'),
    (7, 7, '7', '3182', 'St Kilda', '2', '-37.8676', '144.9801'),
    (8, 8, '8', '3220', 'Geelong', '2', '-38.1499', '144.3617'),
    (9, 9, '9', '3350', 'Ballarat Central', '2', '-37.5622', '143.8503'),
    (10, 10, '10', '3909', 'Lakes Entrance', '2', '-37.8811', '147.9810'),
    (11, 11, '11', '4000', 'Brisbane City', '3', '-27.4698', '153.0251'),
    (12, 12, '12', '4217', 'Surfers Paradise', '3', '-28.0023', '153.4145'),
    (13, 13, '13', '4567', 'Noosa Heads', '3', '-26.3943', '153.0901'),
    (14, 14, '14', '4810', 'Townsville City', '3', '-19.2590', '146.8169'),
    (15, 15, '15', '4870', 'Cairns City', '3', '-16.9186', '145.7781'),
    (16, 16, '16', '5000', 'Adelaide', '4', '-34.9285', '138.6007'),
    (17, 17, '17', '5045', 'Glenelg', '4', '-34.9800', '138.5150'),
    (18, 18, '18', '5211', 'Victor Harbor', '4', '-35.5520', '138.6170'),
    (19, 19, '19', '5290', 'Mount Gambier', '4', '-37.8290', '140.7828'),
    (20, 20, '20', '5606', 'Port Lincoln', '4', '-34.7261', '135.8733'),
    (21, 21, '21', '6000', 'Perth', '5', '-31.9505', '115.8605'),
    (22, 22, '22', '6160', 'Fremantle', '5', '-32.0569', '115.7439'),
    (23, 23, '23', '6210', 'Mandurah', '5', '-32.5269', '115.7217'),
    (24, 24, '24', '6707', 'Exmouth', '5', '-21.9310', '114.1225'),
    (25, 25, '25', '6725', 'Broome', '5', '-17.9614', '122.2359'),
    (26, 26, '26', '7000', 'Hobart', '6', '-42.8821', '147.3272'),
    (27, 27, '27', '7216', 'St Helens', '6', '-41.3200', '148.2400'),
    (28, 28, '28', '7250', 'Launceston', '6', '-41.4332', '147.1441'),
    (29, 29, '29', '7310', 'Devonport', '6', '-41.1800', '146.3500'),
    (30, 30, '30', '7468', 'Strahan', '6', '-42.1530', '145.3270'),
    (31, 31, '31', '0800', 'Darwin City', '7', '-12.4634', '130.8456'),
    (32, 32, '32', '0830', 'Palmerston City', '7', '-12.4800', '130.9840'),
    (33, 33, '33', '0850', 'Katherine', '7', '-14.4650', '132.2640'),
    (34, 34, '34', '0870', 'Alice Springs', '7', '-23.6980', '133.8807'),
    (35, 35, '35', '0880', 'Nhulunbuy', '7', '-12.1830', '136.7750'),
    (36, 36, '36', '2601', 'Canberra', '8', '-35.2809', '149.1300'),
    (37, 37, '37', '2604', 'Kingston', '8', '-35.3150', '149.1450'),
    (38, 38, '38', '2612', 'Braddon', '8', '-35.2740', '149.1360'),
    (39, 39, '39', '2617', 'Belconnen', '8', '-35.2380', '149.0660'),
    (40, 40, '40', '2900', 'Greenway', '8', '-35.4170', '149.0670');
