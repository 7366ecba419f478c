/*
 * Wraps a list of Log entries; the single-entry constructor starts a new mutable list that holds
 * just that entry.
 */
package org.apache.wildflower.Models;

import java.util.ArrayList;
import java.util.List;

public class Logs {

    @SuppressWarnings("WeakerAccess")
    public List<Log> messages;

    @SuppressWarnings("unused")
    public Logs(List<Log> _messages) {
        messages = _messages;
    }

    public Logs(Log _log) {
        messages = new ArrayList<>();
        messages.add(_log);
    }
}
