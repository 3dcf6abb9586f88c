package audio.aecm;

/**
 * 回音消除内核
 */
public class audioaecmsdk
{
    /**
     * Set to 1 only after the native library loads. While it is 0, any call to a native method
     * below throws UnsatisfiedLinkError.
     */
    private static int m_bLoaded = 0;
    static
    {
        try
        {
            // The name is mapped to the platform file name, for example libaecmsdk.so on Android.
            System.loadLibrary("aecmsdk");
            m_bLoaded = 1;
        }
        catch( UnsatisfiedLinkError e )
        {
            // Only the stack trace is printed, so class initialisation still completes and the
            // failure shows up later, at the first native call.
            e.printStackTrace(System.out);
            m_bLoaded = 0;
        }
    }

    /*--------------AECM回音消除--------------*/
    /**
     * 创建AECM
     * @参数 sampling: 采样率(1: 8000; 2: 16000; 3: 32000)
     * @参数 frame: 帧长度(10ms/20ms/30ms)
     * @参数 identify: ID识别号(客户随意指定,可以固定不变,但不能重复)
     * @参数 framequeuemax: 远端缓冲队列最大帧数(取值范围50-100,对讲用50,对话用100)
     * @参数 echoMode: 回音模式(0: 不抑制任何回音, 1: 低抑制, 2: 中抑制, 3: 高抑制, 4: 极高抑制)
     * @返回值 0表示成功
     **/
    public static native int create(int sampling, int frame, String identify, int framequeuemax, int echoMode);

    /**
     * 删除AECM
     * @参数 handle: AECM实例id号
     * @返回值 0表示成功
     **/
    public static native int delete(int handle);

    /**
     * 获取远端延迟
     * @参数 handle: AECM实例id号
     **/
    public static native int getdelay(int handle);

    /**
     * 添加远端数据
     * @参数 handle: AECM实例id号
     * @参数 farend: 远端数据
     * @参数 nsamples: 帧大小(单位字节)
     * @返回值 0表示成功
     **/
    public static native int farend(int handle, byte[] farend, int nsamples);

    /**
     * 添加本地数据
     * @参数 handle     实例id号
     * @参数 nearend    本地数据
     * @参数 aec_output 输出数据
     * @参数 nsamples   帧大小(单位字节)
     * @参数 delay_ms   本地相对远端采样的延时时间(单位毫秒,根据getdelay获取)
     * @返回值 0表示成功
     **/
    public static native int nearend(int handle, byte[] nearend, byte[] aec_output, int nsamples, int delay_ms);

    /**
     * 远端缓冲区状态(正在播放或内部缓存够才会消除回音,返回1,否则返回0)
     **/
    public static native int getstate(int handle);

    public static native int getfreesize(int handle);

    public static native int test(String identify);
}
