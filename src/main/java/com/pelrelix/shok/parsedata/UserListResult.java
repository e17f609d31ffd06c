/*
 * List of UserInfo with a copy constructor and a helper that maps the users to their nicknames.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserListResult extends ArrayList<UserInfo> {

	public UserListResult(){
		
	}
	public UserListResult(UserListResult userListResult) {
		super(userListResult);
	}
	
	/**
	 * Returns nicknames in list order, one per user; an empty list gives an empty result.
	 */
	public List<String> getUserName(){
		List<String> ret = new ArrayList<String>();
		for(UserInfo userInfo : this){
			ret.add(userInfo.getNickname());
		}
		return ret;
	}
}
