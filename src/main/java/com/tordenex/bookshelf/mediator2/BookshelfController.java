/*
 * Contract between the bookshelf screen and its controller: view mode and dialogs, search, adding,
 * moving, updating, downloading and removing books and groups, selection and detail views, shelf
 * name, status queries and user messages. BookshelfViewMediator is a subtype of it, and
 * BookshelfInitializer passes an instance of it to onProxyReady.
 */
package com.tordenex.bookshelf.mediator2;

import android.os.Bundle;

import com.tordenex.bookshelf.model.License;

import org.a.a.a.b.d;
import org.json.JSONObject;

public interface BookshelfController extends d {
    void setViewMode(int mode);

    void dismissDialog();


    void showSearch();

    void searchBooks(String text);

    void showEmptyState();

    void startDownload();

    void addBook(JSONObject book);
    void removeGroup(String id);
    void refreshBooks();
    void downloadBook(String bookKey);
    void moveBook(String isbn, String currentGroup);
    void updateBook(JSONObject book);

   /**
    * The boxed Boolean parameter admits null, which the primitive boolean of setBookFlagState
    * cannot carry.
    */
   void setBookFlag(String isbn, Boolean show);
    void setBookFlagState(String isbn, boolean show);


    boolean isEditing();
    void clearCache();

    int getCount();

    void selectBook(String isbn);
    void openBook(String isbn);

    void clearSelection();

    void showBookDetail(String isbn);

    void highlightBook(String isbn);

    void setShelfName(String text);
    String getShelfName();

    void reload();

    License getBookDetail(String isbn);

    int getBookStatus(String isbn);

    Bundle getExtras();

    void finishView();

    void showPrompt(String Message);
    void showSync();
    void showOffline();
    void showOverview(String bookId);
    void showMessage(String message);

    void hideLoading();

    String getUserId();

    void onRetry();
    void onRefresh();

    void scrollToTop();

    void cancelDownload(String isbn);

    boolean isSyncing();
}
