package im.xinda.youdu.item;

/**
 * Audio attachment; duration is not written to the parcel, so it is lost across a Parcel round
 * trip.
 */
public class UIAudioInfo extends UIFileInfo {

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private int duration;

    /**
     * Length in seconds, as the chat view shows it.
     */
    public int getLength() {
        return duration;
    }
}
