/*
 * Model for one user task with progress counts, reward, status and list position, built empty,
 * from fixed sample values, or from a task JSON object.
 */
package unnamed;

import org.json.JSONObject;

public class UserTask {

    //关联的任务id
    private long taskId;
    //关联的任务名称
    private String taskName;
    //关联的任务描述
    private String taskDescription;

    //任务总数
    private int sumNum;
    //任务完成数
    private int finishedNum;
    //用户做该任务的状态
    private int status;
    //用户完成任务的奖励数目
    private int reward;

    //用户在任务列表中的位置
    private int position;

    //辅助属性
    private boolean completed;


    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription) {
        this.taskDescription = taskDescription;
    }

    public int getSumNum() {
        return sumNum;
    }

    public void setSumNum(int sumNum) {
        this.sumNum = sumNum;
    }

    public int getFinishedNum() {
        return finishedNum;
    }

    public void setFinishedNum(int finishedNum) {
        this.finishedNum = finishedNum;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }


    public UserTask(){

    }

    /**
     * With true, fills a fixed sample task, leaving taskId 0 and taskDescription null; with false,
     * the object matches the no-argument constructor.
     */
    public UserTask(boolean isTest){
        //若调试模式，直接进入测试任务代码段
        if(isTest){
            this.taskName = "测试一下啊哈哈哈";
            this.reward = 10;
            this.finishedNum = 2;
            this.sumNum = 5;
            this.status = 2;
            this.position = 0;

        }
    }

    /**
     * Uses the throwing getters, so the first missing or mistyped key stops the copy: fields read
     * before it keep their values and the rest, including position, which is assigned last, stay
     * at 0 or null. Example: without reward, taskId, finishedNum and sumNum are set while reward,
     * taskName, taskDescription, status and position are not. A null jsonObject throws and is
     * caught the same way.
     */
    public UserTask(JSONObject jsonObject,int position) {
        try {
            taskId = jsonObject.getLong("task_id");
            finishedNum = jsonObject.getInt("finished_num");
            sumNum = jsonObject.getInt("sum_num");
            reward = jsonObject.getInt("reward");
            taskName = jsonObject.getString("task_name");
            taskDescription = jsonObject.getString("task_description");
            status = jsonObject.getInt("status");
            this.position = position;
        }
        catch (Exception e){
            AppLog.logVerbose("UserTask","constructor, error: " + e.toString());
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * No constructor sets completed; it is false until setCompleted is called.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

}
