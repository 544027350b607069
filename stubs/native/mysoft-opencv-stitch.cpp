// Stand-in for the native library mysoft-opencv-stitch (PanaromaStitchUtils.panaromaStitch): it
// hands the frames to OpenCV's panorama Stitcher and writes the result to dst. It returns 0 when
// the panorama was written, else the Stitcher's status (1 need more images, 2 homography
// estimation failed, 3 camera parameters adjustment failed) or OpenCV's error code.
#include <jni.h>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/stitching.hpp>
#include <string>
#include <vector>

static std::string text(JNIEnv *env, jstring s) {
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string out(chars);
    env->ReleaseStringUTFChars(s, chars);
    return out;
}

extern "C" JNIEXPORT jint JNICALL
Java_com_zalrevio_plugin_mphoto_utils_PanaromaStitchUtils_panaromaStitch(JNIEnv *env, jobject, jobjectArray srcs, jstring dst) {
    try {
        std::vector<cv::Mat> frames;
        for (jsize i = 0; i < env->GetArrayLength(srcs); i++) {
            jstring src = (jstring) env->GetObjectArrayElement(srcs, i);
            cv::Mat frame = cv::imread(text(env, src));
            env->DeleteLocalRef(src);
            if (!frame.empty()) frames.push_back(frame);
        }
        cv::Mat panorama;
        cv::Stitcher::Status status = cv::Stitcher::create(cv::Stitcher::PANORAMA)->stitch(frames, panorama);
        if (status != cv::Stitcher::OK) return status;
        return cv::imwrite(text(env, dst), panorama) ? 0 : cv::Error::StsError;
    } catch (const cv::Exception &e) {
        return e.code ? e.code : cv::Error::StsError;
    }
}
