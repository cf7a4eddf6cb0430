/*
 * Three flags, one per SOS slot; each defaults to false, so only the slots set to true are marked
 * for deletion.
 */
package com.project.xenotictracker.model;

/** Which SOS numbers to delete, sent as JSON in the "delete" field. */
public class DeletePhone {

    private boolean number1;
    private boolean number2;
    private boolean number3;

    public void setNumber1(boolean number1) { this.number1 = number1; }

    public void setNumber2(boolean number2) { this.number2 = number2; }

    public void setNumber3(boolean number3) { this.number3 = number3; }
}
