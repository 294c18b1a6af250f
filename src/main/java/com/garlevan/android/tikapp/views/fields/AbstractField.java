/*
 * Empty abstract base class with no members, state or behavior.
 */
package com.garlevan.android.tikapp.views.fields;

public abstract class AbstractField {
}
