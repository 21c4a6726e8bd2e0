package com.dorlerel;

/**
 * Declares no members, so all behaviour comes from com.galdemex.sherbet.YosemiteActivity.
 */
public class YosemiteActivity extends com.galdemex.sherbet.YosemiteActivity {
}
