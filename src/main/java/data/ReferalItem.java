package data;

/** A user that this account referred: the email and the number of levels they have won. */
public class ReferalItem {
    public String email;
    public String number;
}
