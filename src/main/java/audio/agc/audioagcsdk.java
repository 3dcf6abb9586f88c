package audio.agc;

/**
 * 自动增益控制内核
 */
public class audioagcsdk
{
    /**
     * Set to 1 only after agcsdk loads. While it is 0, every native method in this class throws
     * UnsatisfiedLinkError when called.
     */
    private static int m_bLoaded = 0;
    static
    {
        try
        {
            System.loadLibrary("agcsdk");
            m_bLoaded = 1;
        }
        catch( UnsatisfiedLinkError e )
        {
            // The error is printed and swallowed, so the class stays loadable. A missing library
            // surfaces only when a native method is invoked.
            e.printStackTrace(System.out);
            m_bLoaded = 0;
        }
    }

    /*--------------AGC自动增益控制--------------*/
    /**
     * 创建AGC
     * @参数 sampling:  采样率(1: 8000; 2: 16000; 3: 32000)
     * @参数 frame:     帧长度(10ms/20ms/30ms)
     * @参数 agcMode:   自动增益模式(0: 仅模拟AGC; 1: 仅数字AGC; 2: 转换主要和次级模拟AGC每个帧; 3: 固定数字)
     * @参数 agcTarget: 自动增益目标(0-31)
     * @返回值 0表示成功
     **/
    public static native int create(int sampling, int frame, int agcMode, int agcTarget);

    /**
     * 删除AGC
     * @参数 handle: AGC实例id号
     * @返回值 0表示成功
     **/
    public static native int delete(int handle);

    /**
     * 处理数据
     * @参数 handle      AGC实例id号
     * @参数 nearend     本地数据
     * @参数 agc_nearend 输出数据
     * @参数 nearmic     nearend每个通道的麦克风电平(0-255)
     * @参数 nsamples    帧大小(单位字节)
     * @返回值 0表示成功
     **/
    public static native int process(int handle, byte[] nearend, byte[] agc_nearend, int nearmic, int nsamples);

    /**
     * 添加远端数据
     * @参数 handle: AGC实例id号
     * @参数 farend: 远端数据
     * @参数 nsamples: 帧大小(单位字节)
     * @返回值 0表示成功
     **/
    public static native int addfarend(int handle, byte[] farend, int nsamples);

    /**
     * 添加本地数据
     * @参数 handle     AGC实例id号
     * @参数 nearend    本地数据
     * @参数 nsamples   帧大小(单位字节)
     * @返回值 0表示成功
     **/
    public static native int addnearend(int handle, byte[] nearend, int nsamples);
}
