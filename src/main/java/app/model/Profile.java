package app.model;

/**
 * A rating profile: BattleScreen.getRating reads the rating of a product by its id.
 */
public final class Profile {
    public int[] ratings;
}
