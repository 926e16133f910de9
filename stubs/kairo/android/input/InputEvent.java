package kairo.android.input;

/**
 * Stands in for the engine's pointer event, handed to the current form's acceptsInput: action
 * (0 press, 8 drag, 5 release as UiLayer makes them), position, the move since the last event,
 * wheel steps and the touch area it came from.
 */
public class InputEvent {
    public int action;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int wheel;
    public HitArea source;
}
