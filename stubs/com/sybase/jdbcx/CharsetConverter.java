// Stand-in for the Sybase jConnect driver interface com.sybase.jdbcx.CharsetConverter (driver not served): the members SunIOConverter implements.
package com.sybase.jdbcx;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

public interface CharsetConverter {
	void setEncoding(String encoding) throws UnsupportedEncodingException;

	byte[] fromUnicode(String s) throws CharConversionException;

	String toUnicode(byte[] b) throws CharConversionException;
}
