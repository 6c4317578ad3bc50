package br.com.ralronex.core.utils;

/**
 * Os utilitarios de texto do commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
