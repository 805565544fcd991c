// Stand-in for the pipeline agent (the host program): runs one atom on one input file, the way
// the agent does, and no more.
package agent;

import com.tencent.bk.devops.atom.AtomContext;
import com.tencent.bk.devops.atom.api.SdkEnv;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomBaseParam;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.spi.AtomService;
import com.tencent.bk.devops.atom.spi.TaskAtom;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AgentRunner {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar pipeline-atoms.jar <atom class> <input.json>");
            System.exit(2);
        }
        AtomResult result = run(args[0], new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        System.out.println(JsonUtil.toJson(result));
        System.exit(result.getStatus() == Status.success ? 0 : 1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AtomResult run(String atomClass, String input) throws Exception {
        Class<?> type = Class.forName(atomClass);
        AtomService service = type.getAnnotation(AtomService.class);
        if (service == null) {
            throw new IllegalArgumentException(atomClass + " is no atom (@AtomService missing)");
        }
        AtomBaseParam param = JsonUtil.fromJson(input, service.paramClass());
        SdkEnv.init(param.getProjectName(), param.getPipelineBuildId());
        AtomContext context = new AtomContext(param);
        TaskAtom atom = (TaskAtom) type.getDeclaredConstructor().newInstance();
        try {
            atom.execute(context);
        } catch (Exception e) {
            e.printStackTrace();
            context.getResult().setStatus(Status.failure);
            context.getResult().setMessage(e.getMessage());
        }
        return context.getResult();
    }
}
