package com.quarirex.vbaby.entity;

/**
 * A contact entry, where grade holds one of the relation codes listed below.
 */
public class AddressBookChildBean {
	/**别名*/
	public String alias;
	/**电话号码*/
	public String number;
	/**类型 0 其他 1 同班同学 2，同事 3，同年级同学 4，家长 5，爷爷 6，奶奶 7，姥爷 8，姥姥 9，外公 10，外婆 11，爸爸 12，妈妈*/
	public int grade;
}
