package com.dorlerel;

/**
 * Declares no members, so all behaviour comes from com.galdemex.sherbet.App.
 */
public class App extends com.galdemex.sherbet.App {
}
