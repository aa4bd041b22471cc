/*
 * Lets a callback that produces plain strings drive a text animation whose keyframes hold
 * DocumentData. Each getValue call rewrites a reused string-typed frame info with the two keyframe
 * texts and asks the wrapped callback for a string. It then writes that string, plus the styling
 * of one keyframe, into a single reused DocumentData and returns it.
 */
package com.airbnb.lottie.animation.keyframe;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

public class TextKeyframeAnimationCallback extends LottieValueCallback {
    /**
     * Reused output object: every getValue call overwrites and returns this same instance, so a
     * value returned earlier changes on the next call.
     */
    public final DocumentData documentData;
    /**
     * Reused input for the wrapped callback, refilled on each call instead of being created per
     * frame.
     */
    public final LottieFrameInfo stringFrameInfo;
    public final LottieValueCallback valueCallback;

    public TextKeyframeAnimationCallback(TextKeyframeAnimation textKeyframeAnimation, LottieFrameInfo lottieFrameInfo, LottieValueCallback lottieValueCallback, DocumentData documentData) {
        super(0);
        this.stringFrameInfo = lottieFrameInfo;
        this.valueCallback = lottieValueCallback;
        this.documentData = documentData;
    }

    @Override
    public Object getValue(LottieFrameInfo lottieFrameInfo) {
        float startFrame = lottieFrameInfo.startFrame;
        float endFrame = lottieFrameInfo.endFrame;
        String str = ((DocumentData) lottieFrameInfo.startValue).text;
        String str2 = ((DocumentData) lottieFrameInfo.endValue).text;
        float linearKeyframeProgress = lottieFrameInfo.linearKeyframeProgress;
        float interpolatedKeyframeProgress = lottieFrameInfo.interpolatedKeyframeProgress;
        float overallProgress = lottieFrameInfo.overallProgress;
        // Frame timing and the three progress values are copied unchanged; only the start and end
        // values are narrowed from DocumentData to their text.
        LottieFrameInfo lottieFrameInfo2 = this.stringFrameInfo;
        lottieFrameInfo2.startFrame = startFrame;
        lottieFrameInfo2.endFrame = endFrame;
        lottieFrameInfo2.startValue = str;
        lottieFrameInfo2.endValue = str2;
        lottieFrameInfo2.linearKeyframeProgress = linearKeyframeProgress;
        lottieFrameInfo2.interpolatedKeyframeProgress = interpolatedKeyframeProgress;
        lottieFrameInfo2.overallProgress = overallProgress;
        // The wrapped callback must return a String, or this cast throws ClassCastException.
        String str3 = (String) this.valueCallback.getValue(lottieFrameInfo2);
        // Styling comes from the end keyframe only when interpolated progress is exactly 1.0; at
        // 0.99 the start keyframe's font, size, colors and stroke are still used.
        DocumentData documentData = (DocumentData) (lottieFrameInfo.interpolatedKeyframeProgress == 1.0f ? lottieFrameInfo.endValue : lottieFrameInfo.startValue);
        DocumentData documentData2 = this.documentData;
        documentData2.set$enumunboxing$(str3, documentData.fontName, documentData.size, documentData.justification, documentData.tracking, documentData.lineHeight, documentData.baselineShift, documentData.color, documentData.strokeColor, documentData.strokeWidth, documentData.strokeOverFill);
        return documentData2;
    }
}
