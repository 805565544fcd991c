/*
 * Validates the Helm chart pull parameters and, only when every check passes, hands them to a
 * HelmPullTask. execute reads the parameters and result from the context, and checkParam writes a
 * failure status and message into that shared result, stopping at the first failing check. execute
 * then returns early unless the status is success. The package name must end with one of the
 * suffixes keyed in FILE_TYPE.
 */
package com.tencent.bk.devops.atom.task;

import com.tencent.bk.devops.atom.AtomContext;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.spi.AtomService;
import com.tencent.bk.devops.atom.spi.TaskAtom;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;

import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AtomService(paramClass = AtomParam.class)
public class PullHelmPackageAtom implements TaskAtom<AtomParam> {

    private static final Logger logger = LoggerFactory.getLogger(PullHelmPackageAtom.class);

    @Override
    public void execute(AtomContext<AtomParam> atomContext) {
        AtomParam param = atomContext.getParam();
        AtomResult result = atomContext.getResult();
        checkParam(param, result);
        // checkParam reports failures only through result, so this status check is what keeps
        // failed validation from reaching the pull.
        if (result.getStatus() != Status.success) {
            return;
        }
        HelmPullTask helmPullTask = new HelmPullTask();
        helmPullTask.execute(param);
    }

    /**
     * 校验入参
     *
     * @param param  入参
     * @param result 校验结果
     */
    private void checkParam(AtomParam param, AtomResult result) {
        if (StringUtils.isBlank(param.getRepoName())) {
            result.setStatus(Status.failure);
            result.setMessage("仓库名不能为空!");
            return;
        }
        if (StringUtils.isBlank(param.getPackageName())) {
            result.setStatus(Status.failure);
            result.setMessage("chart包不能为空!");
            return;
        }
        // Runs after the blank check, so packageName is non-null here.
        if (!checkFileType(param.getPackageName())) {
            result.setStatus(Status.failure);
            result.setMessage("file type error, The file must be in tgz or Prov format!");
            return;
        }
        if (StringUtils.isBlank(param.getUsername())) {
            result.setStatus(Status.failure);
            result.setMessage("仓库用户名不能为空!");
            return;
        }
        // This is the last check, so no return is needed.
        if (StringUtils.isBlank(param.getPassword())) {
            result.setStatus(Status.failure);
            result.setMessage("仓库用户密码不能为空!");
        }
    }

    private boolean checkFileType(String packageName) {
        // Only the keys are used, and endsWith is case-sensitive: "mychart-1.0.0.tgz" matches
        // ".tgz", while "mychart.TGZ" or "mychart.zip" match nothing and yield false.
        for (String key : FILE_TYPE.keySet()){
            if (packageName.endsWith(key)){
                    return true;
            }
        }
        return false;
    }

    private TreeMap<String, String> FILE_TYPE = new TreeMap<String, String>() {
        {
            put(".prov", "prov");
            put(".tgz", "tgz");
        }
    };

}
