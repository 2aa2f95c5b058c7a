/*
 * Enumerates hash algorithms, each pairing a numeric type code with an algorithm name; getTypeStr
 * returns the code as text, so SHA256 gives "4".
 */
package com.zentafen.common.enums;

public enum HASH_TYPE {
	/**
	 * MD5
	 */
	MD5(1, "MD5"),
	/**
	 * SHA1
	 */
	SHA1(2, "SHA1"),
	/**
	 * SM3
	 */
	SM3(3, "SM3"),
	/**
	 * SHA256
	 */
	SHA256(4, "SHA-256");

	private int type;
	private String hashName;

	HASH_TYPE(int type, String name) {
		this.type = type;
		this.hashName = name;
	}

	public String getHashName() {
		return hashName;
	}

	public int getType() {
		return type;
	}

	public String getTypeStr() {
		return type + "";
	}
}
