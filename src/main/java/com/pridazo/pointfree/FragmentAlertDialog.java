package com.pridazo.pointfree;

/**
 * The activities that host dialogs must implement this interface to handle 
 * events.This interface defines the callback for positive and negative.
 */
public interface FragmentAlertDialog {
    public void doNegativeClick();
    public void doPositiveClick();
    public void showConfirmDialog(int msg);
}
