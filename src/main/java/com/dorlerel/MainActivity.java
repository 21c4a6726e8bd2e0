package com.dorlerel;

/**
 * Declares no members, so all behaviour comes from com.galdemex.sherbet.MainActivity.
 */
public class MainActivity extends com.galdemex.sherbet.MainActivity {
}
