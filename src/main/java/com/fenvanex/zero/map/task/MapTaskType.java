/*
 * Lists the kinds of long-running map task, each paired with the lowercase name that commandName
 * returns.
 */
package com.fenvanex.zero.map.task;

/** Supported long-running map operation types. */
public enum MapTaskType {
    SAVE("save"),
    CLEAR("clear"),
    GENERATE("generate"),
    RESTORE("restore"),
    VALIDATE("validate");

    private final String commandName;

    MapTaskType(String commandName) {
        this.commandName = commandName;
    }

    public String commandName() {
        return commandName;
    }
}
