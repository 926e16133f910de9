package app.core;

/**
 * A ui panel's state as the screens step it: 0 closed, 1 opened (GameScreen.openPanel), 2 busy
 * (it holds back an outcome), 3 ready. refresh moves an open panel one state on, up to ready.
 */
public final class Panel {
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void refresh() {
        if (state > 0 && state < 3)
            state++;
    }
}
