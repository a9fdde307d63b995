package com.hyphenate.chat;

/** Stand-in for the messaging SDK: a file shared in a group (the module only names it). */
public class EMMucSharedFile {
}
