/*
 * Keeps two in-memory pools, one of named ESL clients and one of address strings, and hands
 * entries out round-robin through separate cursors. Callers fill the pools with addIccpCluster and
 * addsa, may print them with initCluster, and then ask getCluster and getsa for the next entry on
 * each request. getCluster also drops an entry whose client is null and restarts from the first
 * entry. Nothing here is synchronized, so callers share the lists and cursors as plain fields.
 */
package com.pelrenix.fsinitesl;

import com.pelrenix.entity.IccpCluster;
import com.pelrenix.entity.IccpsaCluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.freeswitch.esl.client.inbound.Client;

public class Iccpcool {  //节点池对象压栈，出栈工作，增删节点工作，节点池的获取工作，

    public List<IccpCluster> iccppool = new ArrayList<IccpCluster>();
    public List<IccpsaCluster> sapool = new ArrayList<IccpsaCluster>();
    /**
     * Cursor for getCluster: the index of the next client to hand out. getCluster reads it as
     * plain i.
     */
    public int i = 0;
    /**
     * Cursor for getsa, working the same way over sapool.
     */
    public int is = 0;

    /**
     * Appends without checking for duplicate names or a null client; a null client stays in the
     * pool until getCluster's cursor reaches it.
     */
    public Map addIccpCluster(String iccpname, Client iccpclient) { //向节点池增加fs实例
        Map result = new HashMap();
        IccpCluster sn = new IccpCluster();
        sn.setFsname(iccpname);
        sn.setIccpclient(iccpclient);
        this.iccppool.add(sn);
        System.out.println("增加sn节点成功，节点名称："+iccpname+"，节点编码："+iccpclient);
        result.put("result","success");
        return result;
    }
    public Map addsa(String saip) {
        Map result = new HashMap();
        IccpsaCluster sa =new IccpsaCluster();
        sa.setSaip(saip);
        this.sapool.add(sa);
        System.out.println("增加sa节点成功，节点地址："+saip);
        result.put("result","success");
        return result;
    }
    /**
     * The client pool is checked first, so with both pools empty only the first hint prints; the
     * result is success even when a pool is empty.
     */
    public Map initCluster() {//打印节点集群信息，集群为空时提示先初始化
        Map result = new HashMap();
        System.out.println("------------ICCP集群初始化----------  auth by：lmn");
        if (this.iccppool.size() == 0) {
            System.out.println("请先初始化ICCP sn集群");
            result.put("result","success");
            return result;
        } else if (this.sapool.size() ==0){
            System.out.println("请先初始化ICCP sa集群");
            result.put("result","success");
            return result;
        }
        for (int i = 0; i < (this.iccppool.size()); i++) {
            System.out.println("节点名称：" + this.iccppool.get(i).getFsname() + ",节点编码：" + this.iccppool.get(i).getIccpclient());
        }
        for (int i = 0; i < (this.sapool.size()); i++) {
            System.out.println("sa地址：" + this.sapool.get(i).getSaip());
        }
        System.out.println("iccp sn集群节点数：" + this.iccppool.size());
        System.out.println("iccp sa集群节点数：" + this.sapool.size());
        System.out.println("------------ICCP集群初始化成功--------------------");
        result.put("result","success");
        return result;
    }

    /**
     * Round-robin over iccppool. With three non-null clients A, B and C, calls return A (i becomes
     * 1), B (2) and C (3). After that i is no longer below the size, so i is set to 1 and A comes
     * back. A single-entry pool returns its client without moving i.
     */
    public Client getCluster() {
        if (this.iccppool.size() == 0) {
            System.err.println("集群节点数为0，请先初始化ICCP");
            return null;
        } else if (this.i < this.iccppool.size()) {
            // The recursion ends because each pass either removes an entry or returns, and once
            // the pool is empty the first branch returns null.
            if (this.iccppool.get(i).getIccpclient() == null) {  //移除故障节点后从第一个节点重新选取
                System.err.println("出现故障节点：" + this.iccppool.get(i).getFsname());
                this.iccppool.remove(i);
                i = 0;
                return getCluster();
            } else if (this.iccppool.size() == 1) {
                return this.iccppool.get(0).getIccpclient();
            }
            // Advances before returning, so the entry returned is the one at the old index.
            this.i = (i + 1);
            return this.iccppool.get(i - 1).getIccpclient();
        }
        // Reached whenever i has run past the end, including after entries were removed behind the
        // cursor; the first client is returned as stored.
        this.i = 1;
        return this.iccppool.get(0).getIccpclient();  //遍历节点集群后，重新获取第一个节点，并重置变量i=1

    }
    /**
     * Same round-robin as getCluster over sapool, with no fault removal. With two addresses, calls
     * return the first (is becomes 1), the second (2), then the first again with is reset to 1.
     */
    public String getsa() {
        if (this.sapool.size() == 0) {
            System.err.println("sa节点数为0，请先初始化ICCP sa");
            return null;
        } else if (this.is < this.sapool.size()){
            if (this.sapool.size()==1){
                return this.sapool.get(0).getSaip();
            }
            this.is++;
            return this.sapool.get(is-1).getSaip();
        }
        this.is =1;
        return this.sapool.get(0).getSaip();
    }
    

    /**
     * An index outside 0..size-1 makes remove throw, which is reported as fail. Removal shifts
     * later entries down one place and leaves the is cursor unchanged.
     */
    public Map remosa(int sano) {
        Map result = new HashMap();
        try {
            IccpsaCluster removed = this.sapool.remove(sano);
            System.out.println("移除sa故障节点:" + removed.getSaip()+"成功");
            result.put("result","success");
        } catch (Exception e) {
            result.put("result","fail");
        }
        return result;
    }

    /**
     * The entry is fetched before removal, so a bad index fails before anything prints. The
     * printed value is the entry's default toString, because IccpCluster does not override it.
     */
    public Map remoCluster(int iccpno) {
        Map result = new HashMap();
        try {
            System.out.println("移除故障节点:" + this.iccppool.get(iccpno)+ "成功");
            this.iccppool.remove(iccpno);
            result.put("result","success");
        } catch (Exception e) {
            System.out.println("移除节点失败"+e);
            result.put("result","fail");
        }
        return result;
    }


    /**
     * The map holds the live pool lists, not copies, so changes made through it alter the pools.
     */
    public Map checkCluster() {
        Map result = new HashMap();
        result.put("sncluster",this.iccppool);
        result.put("sacluster",this.sapool);
        System.out.println("iccp sn集群目前节点数："+this.iccppool.size());
        for (int i = 0; i < iccppool.size(); i++) {
            System.out.println("节点编号："+i+",节点名称："+this.iccppool.get(i).getFsname()+",节点编码："+this.iccppool.get(i).getIccpclient());
        }
        System.out.println("iccp sa集群目前节点数 ："+this.sapool.size());
        for (int i = 0; i <this.sapool.size() ; i++) {
            System.out.println("sa节点编号 :"+i+ " 节点地址："+this.sapool.get(i).getSaip());
        }
        return  result;
    }

}
