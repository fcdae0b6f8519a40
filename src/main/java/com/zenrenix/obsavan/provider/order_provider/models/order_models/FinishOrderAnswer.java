package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

/**
 * One ready answer of the feedback after a trip: the string resource of its text and whether the
 * client picked it. Two answers with the same text are the same answer.
 */
@Keep
public class FinishOrderAnswer {

    private final int title;
    private boolean selected;

    public FinishOrderAnswer(int title) {
        this(title, false);
    }

    public FinishOrderAnswer(int title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public int getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FinishOrderAnswer && ((FinishOrderAnswer) o).title == title;
    }

    @Override
    public int hashCode() {
        return title;
    }
}
