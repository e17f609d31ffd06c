package com.pelrelix.shok.domain;

/**
 * One input row of InputFormAdapter. An inputType of 0 means the field keeps its default type.
 */
public class InputItem {
	private String hint;
	private String text;
	private int inputType;
	private boolean selected;

	public String getHint() {
		return hint;
	}
	public String getText() {
		return text;
	}
	public int getInputType() {
		return inputType;
	}
	public boolean hasInputType() {
		return inputType != 0;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
