/*
 * Holds one account's fields for two uses. ORMLite maps each @DatabaseField member to a column of
 * the accounts table, and columnName keeps snake-case column names where the Java field name
 * differs. The fields are filled one at a time through setters. There is no explicit constructor,
 * so the implicit no-argument one is what ORMLite uses when it builds objects from rows.
 */
package com.pelrelix.shok.domain;

import com.pelrelix.shok.db.AddressDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The registration form's data, sent by CreateAccount. It is also an ORMLite table accessed
 * through AddressDao, with the default flag in the default_addr column.
 */
@DatabaseTable(tableName = Account.TABLE_NAME, daoClass = AddressDao.class)
public class Account {
	public static final String TABLE_NAME = "accounts";

	/**
	 * One constant lets the annotation on defaultAddress and any code that names this column use
	 * the same string.
	 */
	public static final String DEFAULT_ADDRESS_COLUMN = "default_addr";

	/**
	 * Assigned by the database on insert; leave it 0 for new rows.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String nickname;

	@DatabaseField
	private String password;

	@DatabaseField
	private String address;

	@DatabaseField
	private String suburb;

	/**
	 * The column is post_code while the field is postCode. The same pattern applies to the other
	 * columnName entries below.
	 */
	@DatabaseField(columnName = "post_code")
	private String postCode;

	@DatabaseField(columnName = "company_name")
	private String companyName;

	@DatabaseField
	private String email;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String state;

	@DatabaseField(columnName = "birthday")
	private String birthDay;

	@DatabaseField(columnName = "paypal_token")
	private String paypalToken;

	@DatabaseField(columnName = "stripe_token")
	private String stripeToken;

	/**
	 * Path of a local image file, sent as the multipart avatar part.
	 */
	@DatabaseField
	private String avatar;

	/**
	 * Primitive, so a newly built Account starts with false.
	 */
	@DatabaseField(columnName = DEFAULT_ADDRESS_COLUMN)
	private boolean defaultAddress;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSuburb() {
		return suburb;
	}

	public void setSuburb(String suburb) {
		this.suburb = suburb;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	public String getPaypalToken() {
		return paypalToken;
	}

	public void setPaypalToken(String paypalToken) {
		this.paypalToken = paypalToken;
	}

	public String getStripeToken() {
		return stripeToken;
	}

	public void setStripeToken(String stripeToken) {
		this.stripeToken = stripeToken;
	}

	/**
	 * This value is the file path that the avatar part is built from, so it must point to a
	 * readable local file when the account is sent.
	 */
	public String getAvatar() {
		return avatar;
	}
}
