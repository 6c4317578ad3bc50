package br.com.ralronex.core.audit;

/**
 * Snapshot de auditoria da mensagem tratada pela thread corrente. O listener da mensagem chama
 * {@link #set} antes do trabalho e {@link #clear} depois.
 */
public final class RabbitAuditContext {

	private static final ThreadLocal<RabbitAuditSnapshot> CURRENT = new ThreadLocal<>();

	private RabbitAuditContext() {
	}

	public static RabbitAuditSnapshot get() {
		return CURRENT.get();
	}

	public static void set(RabbitAuditSnapshot snapshot) {
		CURRENT.set(snapshot);
	}

	/**
	 * remove() drops the entry itself, so a pooled thread carries no snapshot into its next
	 * message.
	 */
	public static void clear() {
		CURRENT.remove();
	}

}
