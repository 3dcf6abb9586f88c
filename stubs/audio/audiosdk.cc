// Stand-in for the vendor's native audio kernels libaecmsdk.so, libagcsdk.so and libnsmsdk.so
// (the JNI side of audio.aecm.audioaecmsdk, audio.agc.audioagcsdk and audio.nsm.audionsmsdk):
// echo control (AECM), automatic gain control and noise suppression, handed on to
// webrtc-audio-processing. One file, built once per library.
//
// A handle is a small int naming an instance: one AudioProcessing with one component enabled.
// Frames come as AudioProcessor hands them (16-bit mono PCM, lengths in bytes, 640 bytes at
// 8 kHz) and are processed in 10 ms chunks; a tail shorter than a chunk passes unchanged.
// Built once per library with -DAUDIO_AECM, -DAUDIO_AGC or -DAUDIO_NSM (with none, all three):
// the JVM looks a native method up in any library its class loader holds, so each library must
// carry only its own class's methods, or one class's calls could land in another copy's handles.
// The echo instance queues far-end chunks (at most framequeuemax, 50-100); each near-end chunk
// first takes the oldest far-end chunk, so talking drains the queue as fast as it is filled.
// create takes the sampling code (1: 8000, 2: 16000, 3: 32000 Hz) and answers 0, no instance,
// when an argument is outside its documented range.
#include <jni.h>

#include <algorithm>
#include <deque>
#include <mutex>
#include <string>
#include <vector>

#include "webrtc/modules/audio_processing/include/audio_processing.h"
#include "webrtc/modules/interface/module_common_types.h"

using webrtc::AudioFrame;
using webrtc::AudioProcessing;

#if !defined(AUDIO_AECM) && !defined(AUDIO_AGC) && !defined(AUDIO_NSM)
#define AUDIO_AECM
#define AUDIO_AGC
#define AUDIO_NSM
#endif

namespace {

struct Instance {
  AudioProcessing* apm;
  int rate;
  size_t chunk;                               // samples in 10 ms
  std::string identify;                       // echo instances only
  size_t farMax;                              // far-end queue size in chunks (echo only)
  std::deque<std::vector<int16_t> > far;      // far-end chunks not yet paired with near-end
  std::vector<int16_t> farTail;               // far-end samples short of a chunk
  bool playing;                               // the last near-end chunk had far-end audio
};

std::mutex lock;
std::vector<Instance*> instances;             // handle = index + 1

int add(Instance* in) {
  in->chunk = in->rate / 100;
  in->playing = false;
  in->apm->Initialize(in->rate, in->rate, in->rate, AudioProcessing::kMono,
                      AudioProcessing::kMono, AudioProcessing::kMono);
  for (size_t i = 0; i < instances.size(); i++) {
    if (instances[i] == nullptr) {
      instances[i] = in;
      return i + 1;
    }
  }
  instances.push_back(in);
  return instances.size();
}

int rateOf(jint sampling) {
  return sampling == 1 ? 8000 : sampling == 2 ? 16000 : sampling == 3 ? 32000 : 0;
}

bool frameOk(jint frame) {
  return frame == 10 || frame == 20 || frame == 30;
}

Instance* find(jint handle) {
  if (handle < 1 || handle > (jint)instances.size()) return nullptr;
  return instances[handle - 1];
}

jint remove(jint handle) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  delete in->apm;
  delete in;
  instances[handle - 1] = nullptr;
  return 0;
}

std::vector<int16_t> samples(JNIEnv* env, jbyteArray data, jint bytes) {
  std::vector<int16_t> pcm(bytes / 2);
  std::vector<jbyte> raw(pcm.size() * 2);
  env->GetByteArrayRegion(data, 0, raw.size(), raw.data());
  for (size_t i = 0; i < pcm.size(); i++)
    pcm[i] = (int16_t)((raw[2 * i] & 0xff) | (raw[2 * i + 1] << 8));
  return pcm;
}

void store(JNIEnv* env, jbyteArray data, const std::vector<int16_t>& pcm) {
  std::vector<jbyte> raw(pcm.size() * 2);
  for (size_t i = 0; i < pcm.size(); i++) {
    raw[2 * i] = (jbyte)(pcm[i] & 0xff);
    raw[2 * i + 1] = (jbyte)(pcm[i] >> 8);
  }
  env->SetByteArrayRegion(data, 0, raw.size(), raw.data());
}

void fill(AudioFrame* f, const Instance* in, const int16_t* pcm) {
  f->UpdateFrame(-1, 0, pcm, in->chunk, in->rate, AudioFrame::kNormalSpeech,
                 AudioFrame::kVadUnknown, 1);
}

// Runs each whole chunk of near through ProcessStream into out; before each, pre() may feed
// the reverse stream or set the stream parameters. Answers the first error, else 0.
template <typename Pre>
jint processChunks(JNIEnv* env, Instance* in, jbyteArray near, jbyteArray out, jint bytes, Pre pre) {
  std::vector<int16_t> pcm = samples(env, near, bytes);
  int result = 0;
  AudioFrame f;
  for (size_t pos = 0; pos + in->chunk <= pcm.size(); pos += in->chunk) {
    pre();
    fill(&f, in, &pcm[pos]);
    int r = in->apm->ProcessStream(&f);
    if (result == 0) result = r;
    std::copy(f.data_, f.data_ + in->chunk, pcm.begin() + pos);
  }
  store(env, out, pcm);
  return result;
}

jint analyzeChunks(Instance* in, const int16_t* pcm, size_t count) {
  int result = 0;
  AudioFrame f;
  for (size_t pos = 0; pos + in->chunk <= count; pos += in->chunk) {
    fill(&f, in, pcm + pos);
    int r = in->apm->AnalyzeReverseStream(&f);
    if (result == 0) result = r;
  }
  return result;
}

}  // namespace

extern "C" {

#ifdef AUDIO_AECM
// ---------------- echo control (audio.aecm.audioaecmsdk) ----------------

// frame (10, 20 or 30 ms) is checked but not used: the chunks are always 10 ms. echoMode 0
// suppresses nothing, 1..4 pick the routing modes from earpiece to loud speakerphone.
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_create(JNIEnv* env, jclass, jint sampling,
    jint frame, jstring identify, jint framequeuemax, jint echoMode) {
  std::lock_guard<std::mutex> hold(lock);
  if (rateOf(sampling) == 0 || !frameOk(frame) || framequeuemax < 50 || framequeuemax > 100 ||
      echoMode < 0 || echoMode > 4)
    return 0;
  Instance* in = new Instance();
  in->apm = AudioProcessing::Create();
  in->rate = rateOf(sampling);
  const char* id = env->GetStringUTFChars(identify, nullptr);
  in->identify = id;
  env->ReleaseStringUTFChars(identify, id);
  in->farMax = framequeuemax;
  in->apm->echo_control_mobile()->Enable(echoMode > 0);
  if (echoMode > 0)
    in->apm->echo_control_mobile()->set_routing_mode(
        (webrtc::EchoControlMobile::RoutingMode)echoMode);
  return add(in);
}

JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_delete(JNIEnv*, jclass, jint handle) {
  return remove(handle);
}

// The far-end audio queued ahead of the near end, in ms.
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_getdelay(JNIEnv*, jclass, jint handle) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  return (in->far.size() * in->chunk + in->farTail.size()) * 1000 / in->rate;
}

// Queues the far end in chunks; when the queue is full the oldest chunks make room.
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_farend(JNIEnv* env, jclass, jint handle,
    jbyteArray farend, jint nsamples) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  std::vector<int16_t> pcm = samples(env, farend, nsamples);
  in->farTail.insert(in->farTail.end(), pcm.begin(), pcm.end());
  size_t pos = 0;
  for (; pos + in->chunk <= in->farTail.size(); pos += in->chunk) {
    if (in->far.size() >= in->farMax) in->far.pop_front();
    in->far.push_back(std::vector<int16_t>(in->farTail.begin() + pos,
                                           in->farTail.begin() + pos + in->chunk));
  }
  in->farTail.erase(in->farTail.begin(), in->farTail.begin() + pos);
  return 0;
}

// Each near-end chunk is cancelled against the oldest queued far-end chunk.
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_nearend(JNIEnv* env, jclass, jint handle,
    jbyteArray nearend, jbyteArray aec_output, jint nsamples, jint delay_ms) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  return processChunks(env, in, nearend, aec_output, nsamples, [&]() {
    in->playing = !in->far.empty();
    if (in->playing) {
      AudioFrame f;
      fill(&f, in, in->far.front().data());
      in->apm->ProcessReverseStream(&f);
      in->far.pop_front();
    }
    in->apm->set_stream_delay_ms(delay_ms);
  });
}

// 1 while far-end audio is playing or queued (echo is then being cancelled), else 0.
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_getstate(JNIEnv*, jclass, jint handle) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  return in->playing || !in->far.empty() ? 1 : 0;
}

// Free places in the far-end queue, in chunks.
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_getfreesize(JNIEnv*, jclass, jint handle) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  return in->farMax - in->far.size();
}

// How many live echo instances were created with this identify (0: free to use).
JNIEXPORT jint JNICALL Java_audio_aecm_audioaecmsdk_test(JNIEnv* env, jclass, jstring identify) {
  std::lock_guard<std::mutex> hold(lock);
  const char* id = env->GetStringUTFChars(identify, nullptr);
  int count = 0;
  for (Instance* in : instances)
    if (in != nullptr && in->farMax > 0 && in->identify == id) count++;
  env->ReleaseStringUTFChars(identify, id);
  return count;
}

#endif

#ifdef AUDIO_AGC
// ---------------- gain control (audio.agc.audioagcsdk) ----------------

// frame (10, 20 or 30 ms) is checked but not used: the chunks are always 10 ms. agcMode 0-3 in
// WebRTC's legacy numbering (1 adaptive analog, 2 adaptive digital, 3 fixed digital; 0, leave
// unchanged, keeps the analog default), agcTarget the target level in -dBFS (0-31).
JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_create(JNIEnv*, jclass, jint sampling,
    jint frame, jint agcMode, jint agcTarget) {
  std::lock_guard<std::mutex> hold(lock);
  if (rateOf(sampling) == 0 || !frameOk(frame) || agcMode < 0 || agcMode > 3 || agcTarget < 0 ||
      agcTarget > 31)
    return 0;
  Instance* in = new Instance();
  in->apm = AudioProcessing::Create();
  in->rate = rateOf(sampling);
  webrtc::GainControl* agc = in->apm->gain_control();
  agc->set_mode((webrtc::GainControl::Mode)std::max(agcMode - 1, 0));
  agc->set_target_level_dbfs(agcTarget);
  agc->Enable(true);
  return add(in);
}

JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_delete(JNIEnv*, jclass, jint handle) {
  return remove(handle);
}

// nearmic, the microphone level (0-255), is set before each chunk in the analog modes only; the
// adaptive digital mode that AudioProcessor picks works on the samples alone. nsamples is the length in bytes.
JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_process(JNIEnv* env, jclass, jint handle,
    jbyteArray nearend, jbyteArray agc_nearend, jint nearmic, jint nsamples) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  webrtc::GainControl* agc = in->apm->gain_control();
  return processChunks(env, in, nearend, agc_nearend, nsamples, [&]() {
    if (agc->mode() == webrtc::GainControl::kAdaptiveAnalog) agc->set_stream_analog_level(nearmic);
  });
}

// The far end the gain control listens to, so it does not adapt to the echo.
JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_addfarend(JNIEnv* env, jclass, jint handle,
    jbyteArray farend, jint nsamples) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  std::vector<int16_t> pcm = samples(env, farend, nsamples);
  return analyzeChunks(in, pcm.data(), pcm.size());
}

// The raw microphone: AudioProcessing analyses the capture signal within ProcessStream, so the
// frame itself needs no further step here.
JNIEXPORT jint JNICALL Java_audio_agc_audioagcsdk_addnearend(JNIEnv*, jclass, jint handle,
    jbyteArray, jint) {
  std::lock_guard<std::mutex> hold(lock);
  return find(handle) == nullptr ? -1 : 0;
}

#endif

#ifdef AUDIO_NSM
// ---------------- noise suppression (audio.nsm.audionsmsdk) ----------------

// AudioProcessor passes the sample rate (8000); the level stays AudioProcessing's default.
JNIEXPORT jint JNICALL Java_audio_nsm_audionsmsdk_create(JNIEnv*, jclass, jint ntypemode) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = new Instance();
  in->apm = AudioProcessing::Create();
  in->rate = ntypemode;
  in->apm->noise_suppression()->Enable(true);
  return add(in);
}

JNIEXPORT jint JNICALL Java_audio_nsm_audionsmsdk_delete(JNIEnv*, jclass, jint handle) {
  return remove(handle);
}

JNIEXPORT jint JNICALL Java_audio_nsm_audionsmsdk_process(JNIEnv* env, jclass, jint handle,
    jbyteArray nearend, jbyteArray aec_out, jint nsamples) {
  std::lock_guard<std::mutex> hold(lock);
  Instance* in = find(handle);
  if (in == nullptr) return -1;
  return processChunks(env, in, nearend, aec_out, nsamples, []() {});
}

#endif

}  // extern "C"
