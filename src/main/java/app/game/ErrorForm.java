package app.game;

import java.io.IOException;

import kairo.android.ui.Canvas2;
import kairo.android.ui.TextLayout;

/**
 * Shows the exception the boot stopped on: its class and message, then its stack lines, on a
 * black screen. Confirm closes it.
 */
public final class ErrorForm extends GameForm {
    private final Exception error;

    public ErrorForm() {
        this(null);
    }

    public ErrorForm(final Exception error) {
        super(5);
        this.error = error;
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        super.update();
        return !this.uiManager.isKeyTriggered(1 << 20);
    }

    @Override
    public void draw(final Canvas2 g) {
        super.draw(g);
        g.setColor(Canvas2.rgb(0, 0, 0));
        g.fillRect(0, 0, this.profile.getWidth(), this.profile.getHeight());
        final StringBuilder text = new StringBuilder(String.valueOf(this.error));
        if (this.error != null) {
            for (final StackTraceElement line : this.error.getStackTrace()) {
                text.append('\n').append(line);
            }
        }
        TextLayout.drawWrapped(g, text.toString(), 4, 4, this.profile.getWidth() - 8, this.profile.getHeight() - 8, Canvas2.rgb(255, 255, 255), 1, 0);
    }
}
