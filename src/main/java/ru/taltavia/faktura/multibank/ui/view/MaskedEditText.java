/*
 * Keeps a fixed-format input mask in step with the characters the user actually typed. The mask
 * marks editable slots with charRepresentation, and generatePositionArrays builds two index maps
 * between mask positions and a compact rawText buffer holding only those slots. Each edit passes
 * through beforeTextChanged (clears deleted slots), onTextChanged (writes inserted characters into
 * slots) and afterTextChanged (rebuilds the shown text from rawText and places the cursor). Three
 * flags keep the rebuild's own setText from being processed again. setCharRepresentation must come
 * before setMask, and setMask before any method that reads rawText.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Arrays;

import ru.taltavia.faktura.multibank.model.forms.PhoneControl;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;

public class MaskedEditText extends AppCompatEditText implements TextWatcher {

    private boolean firstTouch;
    /**
     * Template text: every character equal to charRepresentation is an editable slot, all others
     * are literals.
     */
    private String mask;
    /**
     * Characters allowed in slots; null accepts any character.
     */
    private String charSequence;
    private char charRepresentation;
    /**
     * For each mask index, the rawText index of that slot, or -1 for a literal; mask "(__)-_" with
     * '_' gives {-1,0,1,-1,-1,2}.
     */
    private int[] maskToRaw;
    /**
     * For each rawText index, its mask index; for the same mask this is {1,2,5}.
     */
    private int[] rawToMask;
    /**
     * Cursor position in mask coordinates, computed in the watcher callbacks and applied in
     * afterTextChanged.
     */
    private int selection;
    //the last editable mask position (inclusive)
    private int lastValidMaskPosition;
    /**
     * The three editing flags record how far the current edit has got; each callback proceeds only
     * when the earlier ones ran and it has not yet run itself.
     */
    private boolean editingBefore;
    private boolean editingOnChanged;
    private char[] rawText; // text to modify
    private boolean editingAfter;
    private boolean initialized;
    //set when an edit starts past the last editable mask position
    private boolean ignore;

    private TextView person;
    private ImageView personPhoto;
    /**
     * When set, getValue reads the shown text and onTextChanged drops typed characters that match
     * the mask literal at their position.
     */
    private boolean fieldFromServer;

    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * personPhoto must be non-null whenever person is, since clear and afterTextChanged use it
     * without checking.
     */
    public void setPersonControls(TextView person, ImageView personPhoto) {
        this.person = person;
        this.personPhoto = personPhoto;
    }

    /**
     * Only a true onlyDigits changes the allowed characters; false keeps any earlier restriction.
     * The maps are rebuilt and rawText is emptied.
     */
    public void setMask(String mask, boolean onlyDigits, boolean fieldFromServer) {
        this.mask = mask;
        if (onlyDigits)
            this.charSequence = "0123456789";
        this.fieldFromServer = fieldFromServer;
        cleanUp();
    }

    public void setCharRepresentation(char charRepresentation) {
        this.charRepresentation = charRepresentation;
    }

    /**
     * Example: rawText {'1','_','3'} with '_' returns "13".
     */
    public String getValue() {
        if (fieldFromServer && getText() != null)
            return getText().toString().replace(String.valueOf(charRepresentation), "");

        if (rawText == null)
            return null;
        StringBuilder masked = new StringBuilder(rawText.length);
        for (char c : rawText)
            if (c != charRepresentation)
                masked.append(c);
        return masked.toString();
    }

    public void clear() {
        // Resets only the raw buffer; the displayed text is not rebuilt here.
        Arrays.fill(rawText, charRepresentation);
        if (person != null) {
            person.setVisibility(GONE);
            personPhoto.setImageDrawable(null);
        }
    }

    public void onFocusChange(boolean hasFocus) {
        // show the bare mask only while an empty field is focused
        if (isRawTextEmpty()) {
            // With all three flags raised, every watcher callback returns at once, so showing or
            // removing the bare mask leaves rawText untouched.
            editingBefore = editingOnChanged = editingAfter = true;
            if (hasFocus) {
                AnimUtils.appearWithAnimationAlpha(this);
                setText(mask);
            } else {
                setText(null);
            }
            editingBefore = editingOnChanged = editingAfter = false;
        }

        if (hasFocus) {
            //set the cursor to the first empty position
            firstTouch = true;
            // selection is only stored here; it reaches the cursor on the next afterTextChanged.
            selection = findFirstEmptyMaskPosition();
        }
    }

    private void cleanUp() {
        // initialized stays false while the maps are rebuilt, so beforeTextChanged ignores text
        // changes in between.
        initialized = false;
        generatePositionArrays();
        selection = 0;
        // With no slots, the last mask index is used instead.
        lastValidMaskPosition = rawToMask.length > 0 ? rawToMask[rawToMask.length - 1] : maskToRaw.length - 1;
        initialized = true;
    }

    @Override
    public int getOffsetForPosition(float x, float y) {
        // While firstTouch is set, position lookups report the first empty slot; any touch event
        // clears it before the base handling runs.
        return firstTouch ? findFirstEmptyMaskPosition()
                : super.getOffsetForPosition(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        firstTouch = false;
        return super.onTouchEvent(event);
    }

    /**
     * Example: mask "(__)-_" with rawText {'4','_','_'} returns rawToMask[1] = 2; a full buffer
     * returns the index just past the last slot.
     */
    private int findFirstEmptyMaskPosition() {
        for (int i = 0; i < rawText.length; i++) {
            if (rawText[i] == charRepresentation) {
                return rawToMask[i];
            }
        }
        return lastValidMaskPosition + 1;
    }

    public boolean isRawTextEmpty() {
        boolean empty = true;
        for (char ch : rawText) {
            if (ch != charRepresentation) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    public boolean isRawTextFill() {
        boolean full = true;
        for (char ch : rawText) {
            if (ch == charRepresentation) {
                full = false;
                break;
            }
        }
        return full;
    }

    public boolean isRawTextFillForValidate() {
        return fieldFromServer || isRawTextFill();
    }

    @SuppressWarnings("all")
    private void generatePositionArrays() {
        // aux collects slot indices and is copied into a right-sized rawToMask once the slot count
        // is known.
        final int[] aux = new int[mask.length()];
        maskToRaw = new int[mask.length()];
        int maskOffset = 0;
        for (int i = 0; i < mask.length(); i++) {
            final char c = mask.charAt(i);
            if (c == charRepresentation) {
                aux[maskOffset] = i;
                maskToRaw[i] = maskOffset;
                maskOffset++;
            } else {
                maskToRaw[i] = -1;
            }
        }
        rawToMask = new int[maskOffset];
        rawText = new char[maskOffset];
        Arrays.fill(rawText, charRepresentation);
        System.arraycopy(aux, 0, rawToMask, 0, maskOffset);
    }

    private void init() {
        addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (editingBefore || !initialized)
            return;
        editingBefore = true;
        //edits past the last editable position are ignored
        if (start > lastValidMaskPosition) {
            ignore = true;
        }

        //on deletion clear the removed raw characters, moving back from the edit position
        int rawLastPosition = findPreviousMaskPosition(start);
        // An insertion (count 0) clears nothing. Example: text "(12)-3", deleting ')' at index 3
        // gives start 3, count 1, after 0; the nearest slot at or before is raw 1, so '2' is
        // cleared and selection becomes rawToMask[0] + 1 = 2.
        for (int i = count; i > after && rawLastPosition >= 0; --rawLastPosition, --i)
            rawText[rawLastPosition] = charRepresentation;
        // No slot lies at or before the edit, so the cursor goes to the start.
        if (rawLastPosition < 0) {
            if (!ignore) {
                selection = 0;
            }
            return;
        }
        //position the cursor one index further
        selection = rawToMask[rawLastPosition] + 1;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editingOnChanged || !editingBefore)
            return;
        editingOnChanged = true;
        // A pure deletion was already handled in beforeTextChanged.
        if (ignore || count == 0) {
            return;
        }
        //adding new character
        int rawstart = findFirstMaskPosition(start);
        for (char ch : s.subSequence(start, start + count).toString().toCharArray()) {
            // A local flag, separate from the ignore field, decides for this one character.
            boolean ignore = false;
            // Characters outside charSequence are dropped; for server fields a character equal to
            // the mask literal at its position is dropped too, with start advancing per character.
            if ((charSequence != null && !charSequence.contains(String.valueOf(ch))) || (fieldFromServer && mask.length() > start && mask.charAt(start) == ch)) {
                ignore = true;
            }
            start++;
            if (!ignore) {
                // Accepted characters overwrite consecutive slots rather than shifting later ones;
                // input beyond the last slot is discarded.
                if (rawstart < rawText.length) {
                    rawText[rawstart] = ch;
                    rawstart++;
                }
                if (rawstart > rawText.length - 1)
                    break;
            }
        }

        // Example: empty mask "(__)-_", typing '5' at index 1 fills raw 0, so rawstart is 1 and
        // selection = rawToMask[1] = 2.
        if (rawstart < rawToMask.length) {
            selection = rawToMask[rawstart];
        } else {
            if (isRawTextFill())
                selection = lastValidMaskPosition + 1;
            else
                selection = findFirstEmptyMaskPosition();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editingAfter || !editingBefore || !editingOnChanged) {
            return;
        }
        editingAfter = true;
        // An unfocused field with no input shows no text rather than the bare mask.
        CharSequence masked = (!hasFocus() && isRawTextEmpty()) ? null : makeMaskedText();
        // This setText re-enters the watcher, but the flags are still set so those calls return;
        // they are cleared only afterwards.
        setText(masked);
        setSelection(selection);
        editingBefore = editingOnChanged = editingAfter = false;
        ignore = false;
        if (person != null) {
            // Only a completely filled buffer is passed, as a string of the raw slots, to the
            // contact lookup; otherwise the contact views are hidden.
            if (isRawTextFill())
                PhoneControl.retrieveContactRecord(person, personPhoto, new String(rawText));
            else {
                person.setVisibility(GONE);
                personPhoto.setImageDrawable(null);
            }
        }
    }

    private int findPreviousMaskPosition(int user_position) {
        // Positions at or past the last slot map to the last raw slot; -1 means no slot lies at or
        // before the position.
        if (user_position >= lastValidMaskPosition) {
            return maskToRaw[lastValidMaskPosition];
        } else {
            int adjPosition = user_position;
            while (adjPosition >= 0) {
                if (maskToRaw[adjPosition] != -1) {
                    return maskToRaw[adjPosition];
                }
                adjPosition--;
            }
        }
        return -1;
    }

    /**
     * Scans forward to the next slot and returns its raw index; when none follows, it returns
     * lastValidMaskPosition.
     */
    private int findFirstMaskPosition(int user_position) {
        int adjPosition = user_position;
        while (adjPosition < maskToRaw.length) {
            if (maskToRaw[adjPosition] != -1) {
                return maskToRaw[adjPosition];
            } else {
                adjPosition++;
            }
        }
        return lastValidMaskPosition;
    }

    private String makeMaskedText() {
        // Placeholders in rawText are written too, so empty slots show charRepresentation.
        char[] maskCharArray = mask.toCharArray();
        for (int i = 0; i < rawToMask.length; i++) {
            maskCharArray[rawToMask[i]] = rawText[i];
        }
        return new String(maskCharArray);
    }
}
