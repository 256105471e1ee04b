/*
 * Holds one mesh network's description as plain public fields: keys, IV index, the next free node
 * and admin addresses, a version, gateway flag, sequence number, name and current admin, plus
 * lists of admin records and node records. Each node record carries its own element list, and each
 * element carries its model strings, forming a three-level tree under the network. Other code
 * reads and writes the public fields directly, and the list fields start as empty lists rather
 * than null. The callbacks in this package receive these objects when provisioning or
 * configuration completes.
 */
package com.ralrirex.sigmesh.lib;

import java.util.ArrayList;
import java.util.List;

public class MeshNetInfo {

    /**
     * Kept as a string, while native calls such as ProxyInit and ProvisionStart take the key as a
     * byte array, so it has to be converted before it is passed down.
     */
    public String netkey;

    private String getNetkey() {
        return netkey;
    }

    private void setNetkey(String netkey) {
        this.netkey = netkey;
    }

  public String appkey;


    private String getAppkey() {
        return appkey;
    }

    private void setAppkey(String appkey) {
        this.appkey = appkey;
    }

  /**
   * Matches the int iv_index parameter of the native ProxyInit, ProvisionStart and SetIvIndex
   * calls.
   */
  public int iv_index;

    private int getIvIndex() {
        return iv_index;
    }

    private void setIvIndex(int iv_index) {
        this.iv_index = iv_index;
    }

  /**
   * Stored as a signed short, so an address above 0x7FFF reads back negative; for example 0x8000
   * is held as -32768.
   */
  public short node_next_addr;

    /**
     * Widening to int keeps the sign, so a stored -32768 comes back as -32768, not 32768; mask
     * with 0xFFFF to get the unsigned address.
     */
    private int getNodeNextAddr() {
        return node_next_addr;
    }

    private void setNodeNextAddr(short node_next_addr) {
        this.node_next_addr = node_next_addr;
    }

  public short admin_next_addr;


    private int getAdminNextAddr() {
        return admin_next_addr;
    }

    private void setAdminNextAddr(short admin_next_addr) {
        this.admin_next_addr = admin_next_addr;
    }

  public int mesh_version;

    private int getMeshVersion() {
        return mesh_version;
    }

    private void setMeshVersion(int mesh_version) {
        this.mesh_version = mesh_version;
    }

  public boolean gateway;


    private boolean getGateway() {
        return gateway;
    }

    private void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

  /**
   * Matches the int seq parameter of the native ProxyInit call.
   */
  public int seq;


    private int getSeq() {
        return seq;
    }

    private void setSeq(int seq) {
        this.seq = seq;
    }

  public String name;


    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

  public String current_admin;

    private String getCurrentAdmin() {
        return current_admin;
    }

    private void setCurrentAdmin(String current_admin) {
        this.current_admin = current_admin;
    }

  /**
   * Starts as an empty list so callers can add to it without a null check.
   */
  public List<AdminNodeInfo> admin_nodes = new ArrayList<>();

    private List<AdminNodeInfo> getAdminNodes() {
        return admin_nodes;
    }

    /**
     * Stores the given reference as is, so a null argument replaces the empty default with null
     * and later iteration over admin_nodes would throw.
     */
    private void setAdminNodes(List<AdminNodeInfo> admin_nodes) {
        this.admin_nodes = admin_nodes;
    }

  public List<MeshNodeInfo> nodes = new ArrayList<>();

    private List<MeshNodeInfo> getNodes() {
        return nodes;
    }

    private void setNodes(List<MeshNodeInfo> nodes) {
        this.nodes = nodes;
    }

    public static class AdminNodeInfo {
      public String name;

        private String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }

      public String uuid;

        private String getUuid() {
            return uuid;
        }

        private void setUuid(String uuid) {
            this.uuid = uuid;
        }

      /**
       * Held as an int, unlike node and element addresses, which are shorts.
       */
      public int addr;

        private int getAddr() {
            return addr;
        }

        private void setAddr(int addr) {
            this.addr = addr;
        }
    }

    public static class MeshNodeInfo {
      /**
       * Defaults to an empty string, while AdminNodeInfo.name starts as null.
       */
      public String name = "";

        private String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }

      public String uuid;

        /**
         * The only public accessor in MeshNetInfo and its nested classes, and final, so subclasses
         * cannot change how the uuid is read.
         */
        public final String getUuid() {
            return uuid;
        }

        private void setUuid(String uuid) {
            this.uuid = uuid;
        }

      public String devkey;

        private String getDevkey() {
            return devkey;
        }

        private void setDevkey(String devkey) {
            this.devkey = devkey;
        }

      /**
       * Signed short, so the int getter sign-extends any value with the top bit set.
       */
      public short feature;

        private int getFeature() {
            return feature;
        }

        private void setFeature(short feature) {
            this.feature = feature;
        }

      /**
       * Matches the short primary_addr parameter of ProvisionStart, ProxyInit, CheckNodeIdentity
       * and ConfigStart.
       */
      public short primary_addr;

        private int getPrimaryAddr() {
            return primary_addr;
        }

        private void setPrimaryAddr(short primary_addr) {
            this.primary_addr = primary_addr;
        }

      public boolean configed;

        private boolean getConfiged() {
            return configed;
        }

        private void setConfiged(boolean configed) {
            this.configed = configed;
        }

      public String version;

        private String getVersion() {
            return version;
        }

        private void setVersion(String version) {
            this.version = version;
        }

      /**
       * Starts empty; the setter stores the given list reference directly, null included.
       */
      public List<MeshElementInfo> element_list = new ArrayList<>();

        private List<MeshElementInfo> getElementList() {
            return element_list;
        }

        private void setElementList(List<MeshElementInfo> element_list) {
            this.element_list = element_list;
        }

        public static class MeshElementInfo {
          /**
           * Signed short like the node addresses; the getter widens it to int with sign extension.
           */
          public short element_addr;

            private int getElementAddr() {
                return element_addr;
            }

            private void setElementAddr(short element_addr) {
                this.element_addr = element_addr;
            }

          public String name = "";

            private String getName() {
                return name;
            }

            private void setName(String name) {
                this.name = name;
            }

          /**
           * Each model is held as a string entry, and the list starts empty.
           */
          public List<String> models = new ArrayList<>();

            private List<String> getModels() {
                return models;
            }

            private void setModels(List<String> models) {
                this.models = models;
            }
        }
    }
}
