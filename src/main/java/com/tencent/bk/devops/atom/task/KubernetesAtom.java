/*
 * Deletes named Kubernetes deployments as a pipeline task. It validates the parameters first, then
 * hands them to the executor's delete call, which writes any failure status and message into the
 * shared result. A success message is set only when the result is left at success.
 */
package com.tencent.bk.devops.atom.task;

import com.tencent.bk.devops.atom.AtomContext;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.spi.AtomService;
import com.tencent.bk.devops.atom.spi.TaskAtom;
import com.tencent.bk.devops.atom.task.pojo.KubeParam;
import com.tencent.bk.devops.atom.task.service.KubernetesExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AtomService(paramClass = KubeParam.class)
public class KubernetesAtom implements TaskAtom<KubeParam> {

    private static final Logger logger = LoggerFactory.getLogger(KubernetesAtom.class.getName());
    @Override
    public void execute(AtomContext<KubeParam> atomContext) {
        KubeParam param = atomContext.getParam();
        AtomResult result = atomContext.getResult();
        logger.info("Param: {}", param);
        // A failed check has already set error status and message on the result, so returning here
        // keeps the delete from running on null or blank input.
        if (!KubernetesExecutor.checkParam.test(param, result)) {
            return;
        }
        KubernetesExecutor.doDeleteDeploys.accept(param, result);
        // A failed delete keeps the message that doDeleteDeploys set.
        if (result.getStatus() == Status.success) {
            result.setMessage("Delete deploys success!");
        }
    }
}
