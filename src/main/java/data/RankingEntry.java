package data;

/** One line of the ranking: position, email, points and the prize of that position. */
public class RankingEntry {
    public String position;
    public String email;
    public String points;
    public String win;
}
