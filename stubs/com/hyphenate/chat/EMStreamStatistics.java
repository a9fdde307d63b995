package com.hyphenate.chat;

/** Stand-in for the messaging SDK: a stream's statistics (the stand-in reports none). */
public class EMStreamStatistics {
}
