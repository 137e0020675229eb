/*
 * Makes typed UUIDs by writing a small per-type magic number into byte 8, the top byte of the
 * least significant half, and reads that type back from any UUID. The uid/pid/gid-style methods
 * are no-argument random forms or name-based forms, and each passes its IdType's magic number to
 * one of two private builders. Both builders set the version nibble and variant bits, then pack 16
 * bytes into a UUID. getIdType reverses the encoding by masking the same six bits.
 */
package com.telsavio.nim.model

import java.util.UUID
import java.security._
import java.security.MessageDigest.getInstance
import java.nio.charset.StandardCharsets

import com.fasterxml.uuid.Generators

object IdGenerator {

  /**
   * 103d2a67-c1eb-11e5-80e1-000000000000
   *       <-- time -< vr  +-  magic number
   *                   ver-+
   * magic number = 0 default
   *                3 user
   */
  private val generator = Generators.timeBasedGenerator()
  /**
   * Comes from the shared time-based generator and never goes through the magic-number encoding
   * used by the typed ids.
   */
  def timeUUID() = generator.generate()

  /**
   * One SecureRandom instance is kept for the object and shared by every random typed id.
   */
  private[this] val numberGenerator = new SecureRandom

  /**
   * Packs bytes 0–7 big-endian into the high half and bytes 8–15 into the low half; it needs at
   * least 16 bytes and ignores any beyond index 15.
   */
  private[this] def uuid(data: Array[Byte]): UUID = {
    var msb: Long = 0L
    var lsb: Long = 0L
    // Masking with 0xff stops a negative byte from sign-extending over the bits already shifted
    // in.
    for (i <- 0 until 8) msb = (msb << 8) | (data(i) & 0xff)
    for (i <- 8 until 16) lsb = (lsb << 8) | (data(i) & 0xff)
    new UUID(msb, lsb)
  }

  /**
   * Byte 8 is wholly replaced by the magic number and byte 6 keeps only its low nibble, so the
   * result carries 116 random bits.
   */
  private[this] def uuid(magicNumber: Byte): UUID = {
    val randomBytes = new Array[Byte](16)
    numberGenerator.nextBytes(randomBytes) // fill the rest with random numbers

    randomBytes(6) = (randomBytes(6) & 0x0f).asInstanceOf[Byte] // clear version
    randomBytes(6) = (randomBytes(6) | 0x40).asInstanceOf[Byte] // set to version 0100 (version 4)
    randomBytes(8) = (magicNumber & 0x3f).asInstanceOf[Byte] // put magic number
    randomBytes(8) = (randomBytes(8) | 0x80).asInstanceOf[Byte] // set to IETF variant

    uuid(randomBytes)
  }

  /**
   * The MD5 digest is always 16 bytes, so the same name and type give the same UUID every time;
   * two types with the same name differ only in byte 8.
   */
  private[this] def uuid(magicNumber: Byte, name: String): UUID = {
    val md = getInstance("MD5")
    val md5Bytes = md.digest(name.getBytes(StandardCharsets.UTF_8))

    md5Bytes(6) = (md5Bytes(6) & 0x0f).asInstanceOf[Byte]  // clear version
    md5Bytes(6) = (md5Bytes(6) | 0x40).asInstanceOf[Byte]  // set to version 0100 (version 4)
    md5Bytes(8) = (magicNumber & 0x3f).asInstanceOf[Byte] // put magic number
    md5Bytes(8) = (md5Bytes(8) | 0x80).asInstanceOf[Byte] // set to IETF variant

    uuid(md5Bytes)
  }

  class IdType(val magicNumber: Byte)
  object IdType {
    /**
     * Every value is below 64, so each one passes the 0x3f mask unchanged and decodes back to its
     * own type.
     */
    private[this] val uidMagic = 3.asInstanceOf[Byte]
    private[this] val pidMagic = 5.asInstanceOf[Byte]
    private[this] val gidMagic = 7.asInstanceOf[Byte]
    private[this] val vidMagic = 11.asInstanceOf[Byte]
    private[this] val sidMagic = 9.asInstanceOf[Byte]
    private[this] val ridMagic = 13.asInstanceOf[Byte]
    private[this] val didMagic = 17.asInstanceOf[Byte]
    private[this] val aidMagic = 19.asInstanceOf[Byte]
    private[this] val dmidMagic = 21.asInstanceOf[Byte]
    private[this] val agidMagic = 23.asInstanceOf[Byte]

    case object User extends IdType(uidMagic)
    case object Profile extends IdType(pidMagic)
    case object Group extends IdType(gidMagic)
    case object Virtual extends IdType(vidMagic)
    case object Search extends IdType(sidMagic)
    case object Robot extends IdType(ridMagic)
    case object Device extends IdType(didMagic)
    case object Admin extends IdType(aidMagic)
    case object Domain extends IdType(dmidMagic)
    case object Agent extends IdType(agidMagic)
    case object Unknown extends IdType(0)
  }

  def getIdType(id: UUID): IdType = {
    // Example: User writes 3 | 0x80 = 0x83 into byte 8; shifting right by 56 gives 0x83, and
    // masking with 0x3f gives 3, which matches User.
    val l = (id.getLeastSignificantBits >>> 56) & 0x3f

    if (IdType.User.magicNumber == l) IdType.User
    else if (IdType.Profile.magicNumber == l) IdType.Profile
    else if (IdType.Group.magicNumber == l) IdType.Group
    else if (IdType.Virtual.magicNumber == l) IdType.Virtual
    else if (IdType.Search.magicNumber == l) IdType.Search
    else if (IdType.Robot.magicNumber == l) IdType.Robot
    else if (IdType.Device.magicNumber == l) IdType.Device
    else if (IdType.Admin.magicNumber == l) IdType.Admin
    else if (IdType.Domain.magicNumber == l) IdType.Domain
    else if (IdType.Agent.magicNumber == l) IdType.Agent
    else IdType.Unknown
  }

  /**
   * Each type has a pair: the bare form is random, and the String form is deterministic from the
   * name.
   */
  def uid = uuid(IdType.User.magicNumber)
  def uid(name: String) = uuid(IdType.User.magicNumber, name)

  def pid = uuid(IdType.Profile.magicNumber)
  def pid(name: String) = uuid(IdType.Profile.magicNumber, name)

  def gid = uuid(IdType.Group.magicNumber)
  def gid(name: String) = uuid(IdType.Group.magicNumber, name)

  def vid = uuid(IdType.Virtual.magicNumber)
  def vid(name: String) = uuid(IdType.Virtual.magicNumber, name)

  def sid = uuid(IdType.Search.magicNumber)
  def sid(name: String) = uuid(IdType.Search.magicNumber, name)

  def rid = uuid(IdType.Robot.magicNumber)
  def rid(name: String) = uuid(IdType.Robot.magicNumber, name)

  def did = uuid(IdType.Device.magicNumber)
  def did(name: String) = uuid(IdType.Device.magicNumber, name)

  def aid = uuid(IdType.Admin.magicNumber)
  def aid(name: String) = uuid(IdType.Admin.magicNumber, name)

  def dmid = uuid(IdType.Domain.magicNumber)
  def dmid(name: String) = uuid(IdType.Domain.magicNumber, name)

  def agid = uuid(IdType.Agent.magicNumber)
  def agid(name: String) = uuid(IdType.Agent.magicNumber, name)
}
