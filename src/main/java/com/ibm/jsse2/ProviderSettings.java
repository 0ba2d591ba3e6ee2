/*
 * Reports two provider modes, both fixed at 0.
 */
package com.ibm.jsse2;

/**
 * Modes of the provider that select extra disabled algorithms; nothing
 * configures them, so both are 0 (none).
 */
final class ProviderSettings {

	private ProviderSettings() {
	}

	static int primaryMode() {
		return 0;
	}

	static int secondaryMode() {
		return 0;
	}
}
