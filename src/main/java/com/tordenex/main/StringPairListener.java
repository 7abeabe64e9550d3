package com.tordenex.main;

/**
 * Receives the groups of a book (GroupService reports them, OpenPageDatabase stores them).
 */
public interface StringPairListener {

	void onPairResult(String bookId, String groups);
}
