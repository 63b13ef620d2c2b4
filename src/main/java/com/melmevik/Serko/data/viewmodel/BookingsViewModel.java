/*
 * An empty ViewModel that adds nothing to the framework base class.
 */
package com.melmevik.Serko.data.viewmodel;

import androidx.lifecycle.ViewModel;

public class BookingsViewModel extends ViewModel {
}
