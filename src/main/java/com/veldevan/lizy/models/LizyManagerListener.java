package com.veldevan.lizy.models;

import java.util.ArrayList;

/**
 * Receives the outcome of LizyManager.speakAndWaitForAnswer: the recognised phrases, or the error text.
 */
public interface LizyManagerListener {
    void lizyFinishedWithResult(ArrayList<String> results);

    void lizyFinishedWithError(String error);
}
