/*
 * Declares a public class with no fields, constructors or methods.
 */
package me.jiji.dialog;

public class NewShareDialog {
}
