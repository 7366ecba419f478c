package org.apache.wildflower.Models;

/**
 * Keeps a user id with that user's due date and birth date as strings; PostLogs copies the two
 * dates into its payload.
 */
public class UserSettings {
    @SuppressWarnings("WeakerAccess")
    public String userId;
    @SuppressWarnings("WeakerAccess")
    public String dueDate;
    @SuppressWarnings("WeakerAccess")
    public String birthDate;

    public UserSettings(String _userId, String _dueDate, String _birthDate) {
        userId = _userId;
        dueDate = _dueDate;
        birthDate = _birthDate;
    }
}
