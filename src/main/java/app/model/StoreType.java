package app.model;

/**
 * A store category shared by the stores that name it. BattleScreen.recountTowerWeights counts the
 * placed stores of each type and splits the store quota among the types by weight.
 */
public final class StoreType {
    public int id;
    public int count;
    public int quota;
    public int weight;
}
