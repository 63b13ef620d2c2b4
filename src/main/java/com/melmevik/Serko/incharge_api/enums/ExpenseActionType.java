/*
 * Three plain constants for what is done to an expense: edit, delete or save.
 */
package com.melmevik.Serko.incharge_api.enums;

public enum ExpenseActionType {
    EDIT,
    DELETE,
    SAVE;

}
