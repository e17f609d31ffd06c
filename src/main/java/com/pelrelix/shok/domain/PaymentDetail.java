package com.pelrelix.shok.domain;

import java.io.Serializable;

/**
 * What a payment screen charges: the amount, the name shown for it and the currency code.
 */
public class PaymentDetail implements Serializable {

	private static final long serialVersionUID = 1853409271164538920L;
	private double amount;
	private String name;
	private String currency;

	public PaymentDetail(double amount, String name, String currency) {
		this.amount = amount;
		this.name = name;
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}
	public String getName() {
		return name;
	}
	public String getCurrency() {
		return currency;
	}
}
