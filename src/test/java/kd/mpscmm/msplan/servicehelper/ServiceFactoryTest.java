/*
 * Checks that dispatching an unknown service name through the biz service helper fails with a
 * RuntimeException carrying the factory's message.
 */
package kd.mpscmm.msplan.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

class ServiceFactoryTest {
    @Test
    void anUnknownServiceNameFailsWithTheFactorysMessage() {
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "INoSuchService", "run"));
        assertEquals("未找到INoSuchService服务实现。", e.getMessage());
    }
}
