package me.data;

/**
 * The user's settings.
 */
public class Preference extends Data
{
}
