package models;

/** One payout request of the user. */
public class Withdrawal {
    public String withdrawalNumber;
    public String status;
    public String points;
    public String date;
    public String note;
    public String selectedCoin;
}
