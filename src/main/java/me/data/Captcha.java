package me.data;

/**
 * Captcha state; only the type of Common.mValidate.
 */
public class Captcha
{
}
