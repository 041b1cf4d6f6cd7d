/*
 * One analysed face of one frame: the face box (x, y, w, h in the analysed bitmap's pixels) and
 * its angle, the estimated age and gender scores, and the tracking number that follows the same
 * person across frames. firstTrackingTime is filled in by the caller with the time in milliseconds
 * when the tracking number was first seen at qualifying size.
 */
package jp.co.telvezo.aicfm.data;

public class Person {
    public int x;
    public int y;
    public int w;
    public int h;
    public float angle;
    public float age;
    public float maleScore;
    public float femaleScore;
    public long trackingNo;
    public long firstTrackingTime;

    /**
     * Equal scores count as not male, as in AgeGender.
     */
    public boolean isMale() {
        return maleScore > femaleScore;
    }

    public Person(int x, int y, int w, int h, float angle, float age, float maleScore, float femaleScore, long trackingNo) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.angle = angle;
        this.age = age;
        this.maleScore = maleScore;
        this.femaleScore = femaleScore;
        this.trackingNo = trackingNo;
    }
}
