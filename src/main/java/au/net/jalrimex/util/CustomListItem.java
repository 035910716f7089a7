/*
 * Holds the text for one list row and a flag for whether a spinner shows beside it. Both values
 * are set in the constructor and can be changed later through the setters.
 */
package au.net.jalrimex.util;

public class CustomListItem {
    
    private String text = null;
    private boolean isSpinnerVisible = false;
    
    public CustomListItem(String text, boolean isSpinnerVisible) {
        this.text = text;
        this.isSpinnerVisible = isSpinnerVisible;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setSpinnerVisible(boolean isVisible) {
        this.isSpinnerVisible = isVisible;
    }

    public boolean isSpinnerVisible() {
        return isSpinnerVisible;
    }

}
