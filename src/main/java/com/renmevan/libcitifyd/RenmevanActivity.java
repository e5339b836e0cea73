package com.renmevan.libcitifyd;

/**
 * Concrete activity that keeps the base defaults: keyfile from the intent, portrait orientation
 * and component "renmevan".
 */
public class RenmevanActivity extends BaseRenmevanActivity {}
