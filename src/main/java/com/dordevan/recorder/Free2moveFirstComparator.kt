package com.dordevan.recorder

import android.bluetooth.BluetoothDevice

// 클래식 블루투스 기기 목록에서 이름에 Free2move가 들어간 기기를 앞에 두는 비교자.
class Free2moveFirstComparator : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int =
        compareValues(b.name.orEmpty().contains("Free2move", true),
                      a.name.orEmpty().contains("Free2move", true))
}
