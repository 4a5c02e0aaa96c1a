/*
 * One character on the Jagex account, as the game-session API lists it. The display name is null
 * for a character that has no name on Jagex's list yet.
 */
package com.lanrovo.importer.jagex;

/**
 * A character: its account id and, when Jagex knows it, its display name.
 */
public final class JagexCharacter {
    private final String accountId;
    private final String displayName;

    public JagexCharacter(String accountId, String displayName) {
        this.accountId = accountId;
        this.displayName = displayName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** False when Jagex sent no name, or an empty one. */
    public boolean hasName() {
        return displayName != null && !displayName.isBlank();
    }

    /** The row's label in the character list; a character without a name is told apart by its id. */
    @Override
    public String toString() {
        return hasName() ? displayName : "Unnamed character (account " + accountId + ")";
    }
}
