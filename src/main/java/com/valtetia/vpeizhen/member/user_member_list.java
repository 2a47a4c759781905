/*
 * Contact picker: calls member.php get_member_list with no extra keys and names each row by
 * c_name.
 */
package com.valtetia.vpeizhen.member;

import com.valtetia.vpeizhen.base.SelectList;

public class user_member_list extends SelectList {
	public user_member_list() {
		super("常用联系人", "member.php", "get_member_list", "c_name");
	}
}
