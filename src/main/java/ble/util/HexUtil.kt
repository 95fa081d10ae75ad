package ble.util

internal object HexUtil {

    /**
     * 将字节数组转换为十六进制字符串
     * @param byteArray 要转换的字节数组
     * @param withPrefix 是否添加"0x"前缀，默认不需要
     * @return 十六进制字符串
     */
    fun toHex(byteArray: ByteArray, withPrefix: Boolean = false): String {
        // Each byte becomes two uppercase digits, high nibble first, so 0x0A is "0A". An empty
        // array yields only the prefix.
        val prefix = if (withPrefix) "0x" else ""

        // 十六进制字符表
        val chars = "0123456789ABCDEF"

        // 初始化一个StringBuilder对象来构建结果字符串
        val result = StringBuilder()

        // 遍历字节数组中的每个字节
        for (b in byteArray) {
            // 将字节值转换为CHARS中的索引，并附加到result中
            // 通过使用(b.toInt() and 0xF0) shr 4，将高4位字节转换为0到15范围内的值
            result.append(chars[(b.toInt() and 0xF0).shr(4) and 0x0F])

            // 通过使用b.toInt() and 0x0F，将低4位字节转换为0到15范围内的值
            result.append(chars[b.toInt() and 0x0F])
        }

        // 返回转换后的十六进制字符串
        return "$prefix$result"
    }
}
