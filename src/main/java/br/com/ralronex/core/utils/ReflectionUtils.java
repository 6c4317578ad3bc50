package br.com.ralronex.core.utils;

/**
 * Os utilitarios de reflexao do Spring.
 */
public abstract class ReflectionUtils extends org.springframework.util.ReflectionUtils {
}
