package audio.nsm;

/**
 * 噪声抑制内核
 */
public class audionsmsdk
{
    /**
     * Set to 1 only after nsmsdk loads. While it is 0, every native method here throws
     * UnsatisfiedLinkError.
     */
    private static int m_bLoaded = 0;
    static
    {
        try
        {
            System.loadLibrary("nsmsdk");
            m_bLoaded = 1;
        }
        catch( UnsatisfiedLinkError e )
        {
            // The load failure is printed, not rethrown.
            e.printStackTrace(System.out);
            m_bLoaded = 0;
        }
    }

    /*--------------NSM噪声抑制--------------*/
    /**
     * 创建NSM
     * @参数 ntypemode: 噪声抑制模式
     * @返回值 0表示成功
     **/
    public static native int create(int ntypemode);

    /**
     * 删除NSM
     * @参数 handle: NSM实例id号
     * @返回值 0表示成功
     **/
    public static native int delete(int handle);

    /**
     * 处理数据
     * @参数 handle    实例id号
     * @参数 nearend   本地数据
     * @参数 aec_out   输出数据
     * @参数 nsamples  帧大小(单位字节)
     * @返回值 0表示成功
     **/
    public static native int process(int handle, byte[] nearend, byte[] aec_out, int nsamples);
}
