// Decodes a light code from the luminance plane of one camera frame. The short exposure makes an
// LED that blinks faster than the frame rate show as bright and dark bands across the rows.
// A packet is the header 111000, then 8 data bits in Manchester code (1 is 10, 0 is 01).
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include <cmath>
#include <string>
#include <vector>

static std::string decode(const cv::Mat &gray) {
    cv::Mat rowMeans;
    cv::reduce(gray, rowMeans, 1, cv::REDUCE_AVG, CV_32F);
    double minMean, maxMean;
    cv::minMaxLoc(rowMeans, &minMean, &maxMean);
    if (maxMean - minMean < 32) {
        return "";  // no light in view
    }
    cv::Mat levels;
    rowMeans.convertTo(levels, CV_8U);
    cv::threshold(levels, levels, 0, 1, cv::THRESH_BINARY | cv::THRESH_OTSU);

    // Runs of one level; the first and the last are cut by the frame's edges.
    std::vector<char> runLevels;
    std::vector<int> runLengths;
    for (int row = 0; row < levels.rows; row++) {
        char level = levels.at<uchar>(row) ? '1' : '0';
        if (runLevels.empty() || runLevels.back() != level) {
            runLevels.push_back(level);
            runLengths.push_back(0);
        }
        runLengths.back()++;
    }
    int symbolLength = levels.rows;
    for (size_t i = 1; i + 1 < runLengths.size(); i++) {
        symbolLength = std::min(symbolLength, runLengths[i]);
    }
    std::string symbols;
    for (size_t i = 1; i + 1 < runLengths.size(); i++) {
        symbols.append((size_t) std::lround((double) runLengths[i] / symbolLength), runLevels[i]);
    }

    size_t header = symbols.find("111000");
    if (header == std::string::npos || symbols.size() < header + 6 + 16) {
        return "";
    }
    std::string bits;
    for (size_t i = header + 6; i < header + 6 + 16; i += 2) {
        if (symbols[i] == symbols[i + 1]) {
            return "";  // not a Manchester pair
        }
        bits += symbols[i];
    }
    return bits;
}

extern "C" JNIEXPORT jstring JNICALL
Java_sdk_itri_com_itrisdklibrary_OpencvNativeClass_imageDecode(JNIEnv *env, jclass, jint height, jint width,
                                                                jbyteArray image) {
    std::string result;
    if (height > 0 && width > 0 && env->GetArrayLength(image) >= (jlong) height * width) {
        cv::Mat gray(height, width, CV_8UC1);
        env->GetByteArrayRegion(image, 0, height * width, reinterpret_cast<jbyte *>(gray.data));
        result = decode(gray);
    }
    return env->NewStringUTF(result.c_str());
}
